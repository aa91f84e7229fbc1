package ch.zalvorio.firmware.api.link;

/**
 * CRC-7/MMC (polynomial 0x09, initial value 0, not reflected, as on SD cards) for frame heads, and
 * CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF, not reflected) for frame data.
 */
public class Crc {
    public static byte CRC7Calc(byte[] data, int len) {
        return CRC7Calc(data, 0, len);
    }

    public static byte CRC7Calc(byte[] data, int ofs, int len) {
        int crc = 0;
        for (int i = ofs; i < ofs + len; i++) {
            for (int bit = 7; bit >= 0; bit--) {
                int in = (data[i] >> bit) & 1;
                int top = (crc >> 6) & 1;
                crc = (crc << 1) & 0x7F;
                if ((in ^ top) != 0) {
                    crc ^= 0x09;
                }
            }
        }
        return (byte) crc;
    }

    /**
     * Returns 0..65535.
     */
    public static int CRC16Calc(byte[] data, int ofs, int len) {
        int crc = 0xFFFF;
        for (int i = ofs; i < ofs + len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
