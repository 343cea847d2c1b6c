#!/usr/bin/env bash
# Builds the plug-in, puts its jar into run/plugins/ and starts the stand-in proxy (StandInProxy.java) in run/.
# JVM options given to this script are passed on, e.g. -Dbungeesystem.updateurl=file:$PWD/stubs/latest-version.txt
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B package -DskipTests
mkdir -p run/plugins
cp target/bungeesystem-1.0.jar run/plugins/BungeeSystem.jar
cd run
exec java "$@" -cp "$(cat ../target/proxy.classpath)" ../stubs/StandInProxy.java
