/*
 * Duration units for ban reasons, each with alternative names; PERMANENT has none, so its alias
 * array is empty.
 */
package de.evletor.bungeesystem.bansystem;

public enum  BanTimes {

    SECONDS("SEKUNDEN", "S", "SEC"),
    MINUTES("MINUTEN", "MIN"),
    HOURS("STUNDEN", "H"),
    DAYS("TAGE", "D"),
    PERMANENT;

    private String[] aliases;

    BanTimes(String... aliases) {
        this.aliases = aliases;
    }

    public String[] getAliases() {
        return aliases;
    }
}
