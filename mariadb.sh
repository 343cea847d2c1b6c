#!/usr/bin/env bash
# Installs MariaDB from Debian's packages where it is missing, starts it on localhost:3306 and creates
# what config.yml's defaults name: database bungeesystem, user nice_plugin, password nice_plugin.
# It can run again without harm.
set -euo pipefail
if ! command -v mariadbd >/dev/null 2>&1 && [ ! -x /usr/sbin/mariadbd ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (cd / && nohup mysqld_safe --port=3306 --bind-address=127.0.0.1 &) >/dev/null 2>&1
  for _ in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS bungeesystem;
  CREATE USER IF NOT EXISTS 'nice_plugin'@'localhost' IDENTIFIED BY 'nice_plugin';
  CREATE USER IF NOT EXISTS 'nice_plugin'@'127.0.0.1' IDENTIFIED BY 'nice_plugin';
  GRANT ALL ON bungeesystem.* TO 'nice_plugin'@'localhost';
  GRANT ALL ON bungeesystem.* TO 'nice_plugin'@'127.0.0.1';"
echo "MariaDB is running on localhost:3306 with database bungeesystem"
