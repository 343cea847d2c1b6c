/*
 * Holds one configured ban or mute reason and turns its duration into milliseconds. The duration
 * is given as an amount plus a BanTimes unit. BanResonFileManager builds instances from
 * banreasons.yml.
 */
package de.evletor.bungeesystem.bansystem;

public class BanReason {

    private long time;
    private String reason;
    private BanTyp banTyp;
    private int id;
    private BanTimes banTimes;
    private String permission;
    private String displayName;

    public BanReason(long time, String reason, BanTyp banTyp, BanTimes banTimes, int id, String permission, String displayName) {
        this.time = time;
        this.reason = reason;
        this.banTyp = banTyp;
        this.id = id;
        this.banTimes = banTimes;
        this.permission = permission;
        this.displayName = displayName;
    }

    /**
     * Converts to seconds first, then to milliseconds. For example, 30 DAYS gives 30 × 86400 =
     * 2,592,000 s, returned as 2,592,000,000 ms. PERMANENT skips the conversion and returns -1
     * whatever the stored time.
     */
    public long getTimeMillis() {
        long seconds = 0;
        switch (banTimes) {
            case SECONDS:
                seconds = time;
                break;
            case MINUTES:
                seconds = time * 60L;
                break;
            case HOURS:
                seconds = time * 3600L;
                break;
            case DAYS:
                seconds = time * 86400L;
                break;
            case PERMANENT:
                return -1;
        }
        return seconds * 1000L;
    }

    public BanTyp getBanTyp() {
        return banTyp;
    }

    /**
     * The raw amount in the unit given by getBanTimes, not milliseconds.
     */
    public long getTime() {
        return time;
    }

    public String getReason() {
        return reason;
    }

    public int getId() {
        return id;
    }

    public BanTimes getBanTimes() {
        return banTimes;
    }

    public String getPermission() {
        return permission;
    }

    public String getDisplayName() {
        return displayName;
    }

}
