/*
 * Says whether a reason bans the player or mutes them.
 */
package de.evletor.bungeesystem.bansystem;

public enum  BanTyp {

    BAN,
    MUTE;

}
