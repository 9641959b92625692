/*
 * Holds one TV channel's numbers and names and maps its integer type code to short API and display
 * labels. Getters and setters expose each field.
 */
package com.connectsdk.service.samsung;

public class TvChannel {
    /**
     * Type code, read by getTypeApi and getTypeName. The values 1 to 4 are named and any other
     * value falls back to "TV".
     */
    int type;
    String name;
    String provider;
    int major;
    int minor;
    int ptc;
    int progNum;

    public TvChannel(int type, String name, String provider, int major, int minor, int ptc, int progNum) {
        this.type = type;
        this.name = name;
        this.provider = provider;
        this.major = major;
        this.minor = minor;
        this.ptc = ptc;
        this.progNum = progNum;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPtc() {
        return ptc;
    }

    public void setPtc(int ptc) {
        this.ptc = ptc;
    }

    public int getProgNum() {
        return progNum;
    }

    public void setProgNum(int progNum) {
        this.progNum = progNum;
    }

    public int getMajor() {
        return major;
    }

    public void setMajor(int major) {
        this.major = major;
    }

    public int getMinor() {
        return minor;
    }

    public void setMinor(int minor) {
        this.minor = minor;
    }

    /**
     * Short type label. For example type 3 gives "CATV", while 0 or 5 give "TV".
     */
    public String getTypeApi() {
        switch (type) {
            case 1:
                return "ATV";
            case 2:
                return "DTV";
            case 3:
                return "CATV";
            case 4:
                return "CDTV";
            default:
                return "TV";
        }
    }

    /**
     * Display label. Type 2 and every unknown type both return "TV", so this label alone cannot
     * tell a type-2 channel from an unrecognised one; use getTypeApi or getType for that.
     */
    public String getTypeName() {
        switch (type) {
            case 1:
                return "Analog";
            case 2:
                return "TV";
            case 3:
                return "Cable";
            case 4:
                return "DTV Cable";
            default:
                return "TV";
        }
    }

    @Override
    public String toString() {
        return "TvChannel{" +
                "type=" + type +
                ", name='" + name + '\'' +
                ", provider='" + provider + '\'' +
                ", major=" + major +
                ", minor=" + minor +
                ", ptc=" + ptc +
                ", progNum=" + progNum +
                '}';
    }
}
