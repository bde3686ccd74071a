/*
 * Translates integer network and phone type codes into display names and into two generation
 * enums. The three network methods share one code numbering but classify it differently.
 * getNetworkTypeName names codes 0 to 18, and getGenerationType puts code 2 and a group of later
 * codes into separate plus tiers. getDetailedNetworkType gives codes 15 and 18 values of their
 * own. Unrecognized codes fall back to UNKNOWN, or to the number itself as text.
 */
package com.raltatia.datacollection.util;

public class NetworkTypes {
    public static String getNetworkTypeName(int type) {
        String result;

        switch (type) {
            case 1:
                result = "GPRS";
                break;
            case 2:
                result = "EDGE";
                break;
            case 3:
                result = "UMTS";
                break;
            case 4:
                result = "CDMA";
                break;
            case 5:
                result = "EVDO 0";
                break;
            case 6:
                result = "EVDO A";
                break;
            case 7:
                result = "1xRTT";
                break;
            case 8:
                result = "HSDPA";
                break;
            case 9:
                result = "HSUPA";
                break;
            case 10:
                result = "HSPA";
                break;
            case 11:
                result = "iDEN";
                break;
            case 12:
                result = "EVDO B";
                break;
            case 13:
                result = "LTE";
                break;
            case 14:
                result = "eHRPD";
                break;
            case 15:
                result = "HSPAP";
                break;
            case 16:
                result = "GSM";
                break;
            case 17:
                result = "TD SCDMA";
                break;
            case 18:
                result = "IWLAN";
                break;
            // Code 0 is listed after 18, but case order does not matter in a switch. It gives
            // lowercase unknown, unlike the None of getPhoneTypeName.
            case 0:
                result = "unknown";
                break;
            default:
                // Any code outside 0 to 18 is returned as its decimal text, so 20 gives "20" and
                // -1 gives "-1".
                result = "" + type;
                break;
        }
        return result;
    }

    /**
     * Maps a code to a generation tier; codes 1, 4, 7 and 11 are TWO_G, and codes 3, 5 and 6 are
     * THREE_G.
     */
    public static NetworkGeneration getGenerationType(int type) {
        NetworkGeneration result;
        switch (type) {
            case 1:
                result = NetworkGeneration.TWO_G; // GPRS
                break;
            case 2:
                // Code 2 is the only one mapped to TWO_G_P.
                result = NetworkGeneration.TWO_G_P; // EDGE
                break;
            case 3:
                result = NetworkGeneration.THREE_G; // UMTS
                break;
            case 4:
                result = NetworkGeneration.TWO_G; // CDMA
                break;
            case 5:
                result = NetworkGeneration.THREE_G; // EVDO_0
                break;
            case 6:
                result = NetworkGeneration.THREE_G; // EVDO_A
                break;
            case 7:
                result = NetworkGeneration.TWO_G; // 1xRTT
                break;
            case 8:
                // Codes 8, 9, 10, 12, 14 and 15 form the THREE_G_P tier.
                result = NetworkGeneration.THREE_G_P; // HSDPA
                break;
            case 9:
                result = NetworkGeneration.THREE_G_P; // HSUPA
                break;
            case 10:
                result = NetworkGeneration.THREE_G_P; // HSPA
                break;
            case 11:
                result = NetworkGeneration.TWO_G; // iDEN
                break;
            case 12:
                result = NetworkGeneration.THREE_G_P; // EVDO_B
                break;
            case 13:
                // Code 13 is the only code mapped to FOUR_G.
                result = NetworkGeneration.FOUR_G; // LTE
                break;
            case 14:
                result = NetworkGeneration.THREE_G_P; // EHRPD
                break;
            case 15:
                result = NetworkGeneration.THREE_G_P; // HSPAP
                break;
            // Codes 16, 17 and 18 are named by getNetworkTypeName but not listed here. Like 0 and
            // any other unlisted code, they return UNKNOWN.
            case 0:
            default:
                result = NetworkGeneration.UNKNOWN;
        }
        return result;
    }

    /**
     * Unlike getGenerationType, code 2 gives TWO_G and codes 8, 9, 10, 12 and 14 give plain
     * THREE_G. Code 15 gets its own THREE_POINT5_G, and code 18 gives IWLAN.
     */
    public static DetailedNetworkType getDetailedNetworkType(int type) {
        DetailedNetworkType result;
        switch (type) {
            case 1:
                result = DetailedNetworkType.TWO_G; // GPRS
                break;
            case 2:
                result = DetailedNetworkType.TWO_G; // EDGE
                break;
            case 3:
                result = DetailedNetworkType.THREE_G; // UMTS
                break;
            case 4:
                result = DetailedNetworkType.TWO_G; // CDMA
                break;
            case 5:
                result = DetailedNetworkType.THREE_G; // EVDO_0
                break;
            case 6:
                result = DetailedNetworkType.THREE_G; // EVDO_A
                break;
            case 7:
                result = DetailedNetworkType.TWO_G; // 1xRTT
                break;
            case 8:
                result = DetailedNetworkType.THREE_G; // HSDPA
                break;
            case 9:
                result = DetailedNetworkType.THREE_G; // HSUPA
                break;
            case 10:
                result = DetailedNetworkType.THREE_G; // HSPA
                break;
            case 11:
                result = DetailedNetworkType.TWO_G; // iDEN
                break;
            case 12:
                result = DetailedNetworkType.THREE_G; // EVDO_B
                break;
            case 13:
                result = DetailedNetworkType.FOUR_G; // LTE
                break;
            case 14:
                result = DetailedNetworkType.THREE_G; // EHRPD
                break;
            case 15:
                // Code 15 is the only one mapped to THREE_POINT5_G.
                result = DetailedNetworkType.THREE_POINT5_G; // HSPAP
                break;
            case 18:
                result = DetailedNetworkType.IWLAN; // IWLAN
                break;
            // Codes 16 and 17 are not listed here either and return UNKNOWN.
            case 0:
            default:
                result = DetailedNetworkType.UNKNOWN;
        }
        return result;
    }

    /**
     * Phone type codes: 0 gives None, 1 to 3 are named, and any other value is returned as its
     * number in text.
     */
    public static String getPhoneTypeName(int type) {
        String result;

        switch (type) {
            case 1:
                result = "GSM";
                break;
            case 2:
                result = "CDMA";
                break;
            case 3:
                result = "SIP";
                break;
            case 0:
                result = "None";
                break;
            default:
                result = "" + type;
                break;
        }
        return result;
    }

    /**
     * Returned by getGenerationType, ordered from UNKNOWN up to FOUR_G.
     */
    public enum NetworkGeneration {UNKNOWN, TWO_G, TWO_G_P, THREE_G, THREE_G_P, FOUR_G}

    public enum ServiceGeneration {OUT_OF_SERVICE, TWO_G, THREE_G, FOUR_G}

    public enum NetworkTechnology {WCDMA, CDMA, GSM, UNKNOWN, LTE}

    /**
     * Of these, getDetailedNetworkType returns only UNKNOWN, TWO_G, THREE_G, FOUR_G,
     * THREE_POINT5_G and IWLAN.
     */
    public enum DetailedNetworkType
    {
        OUT_OF_SERVICE,
        EMERGENCY_CALLS_ONLY,
        CELL_RADIO_OFF,
        UNKNOWN,
        TWO_G,
        THREE_G,
        FOUR_G,
        THREE_POINT5_G,
        IWLAN
    }
}
