package com.obteria.macyandlarry.config;

/**
 * Maps the type of a tile of the teaching-app page to the service type that opens it:
 * 2 智学助手 → 4149, 12 每日推荐 → 4151, 20 家长之友 → 4114; any other type is already a service type.
 */
public class MessageTypeMapper {
    public static int map(int rawType) {
        switch (rawType) {
            case 2:
                return 4149;
            case 12:
                return 4151;
            case 20:
                return 4114;
            default:
                return rawType;
        }
    }
}
