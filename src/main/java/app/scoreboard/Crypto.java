/*
 * Provides RC4 encryption over strings and a reversible byte-to-hex mapping that adds a fixed
 * offset and XORs a fixed mask per character. The constructor fills the hex lookup table that
 * hexEncode() needs.
 */
package app.scoreboard;

/**
 * Small string cipher helper: RC4 and a hex-coded byte decoding.
 */
public class Crypto {

    private final int keySpace = 256;
    private final int offset = 101;
    private final int xorMask = 139;

    private JegRenderer console;
    private String[] byteHex = new String[keySpace];
    private String[] hexDigits = { "0", "1", "2", "3", "4", "5", "6", "7",
            "8", "9", "A", "B", "C", "D", "E", "F" };

    /**
     * RC4 is symmetric, so applying it twice with the same key restores the data. The key must be
     * non-empty, because charAt fails on an empty key. Each data char is XORed with one keystream
     * byte, so chars above 255 keep their high bits.
     */
    public String rc4Transform(String data, String key) {
        int[] sbox = new int[256];
        int[] skey = new int[256];

        int i = 0;
        int j = 0;
        int keyLen = key.length();
        int keyIndex = 0;
        int dataLen = data.length();

        for (i = 0; i < 256; ++i) {
            sbox[i] = i;
            skey[i] = key.charAt(keyIndex++);
            if (keyIndex == keyLen) {
                keyIndex = 0;
            }
        }

        for (i = 0, j = 0; i < 256; ++i) {
            j = (j + sbox[i] + skey[i]) % 256;
            int temp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = temp;
        }

        char[] out = new char[dataLen];
        j = 0;
        i = 0;
        for (int k = 0; k < dataLen; ++k) {
            i = (i + 1) % 256;
            j = (j + sbox[i]) % 256;
            int temp = sbox[i];
            sbox[i] = sbox[j];
            sbox[j] = temp;
            int t = (sbox[i] + sbox[j]) % 256;
            out[k] = (char)(data.charAt(k) ^ sbox[t]);
        }

        return new String(out);
    }

    public String unhexDecode(String hexData, boolean spaced) {
        String plain = "";
        int pos = 0;
        int loop = 0;
        while (pos < hexData.length()) {
            if (spaced) {
                // With spaced set, the skip before each pair cycles through 0, 2 and 4 characters,
                // so pairs are read at 0, 4, 10, 12, 16, 22 and so on.
                pos += loop % 3 * 2;
            }

            int value = 0;
            try {
                value = Integer.parseInt(hexData.substring(pos, pos + 2), 16);
            } catch (Exception ex) {
                value = 0;
            }

            // Example: pair "2D" is 45; 45 XOR 139 is 166, and (166 + 256 - 101) % 256 gives 65,
            // which is 'A'.
            plain = plain + (char)(((value ^ xorMask) + keySpace - offset) % keySpace);
            pos += 2;
            ++loop;
        }

        return plain;
    }

    /**
     * The inverse of unhexDecode(text, false): two hex digits for each character of the text.
     */
    public String hexEncode(String plainText) {
        StringBuffer hex = new StringBuffer(plainText.length() * 2);
        for (int i = 0; i < plainText.length(); i++) {
            // The sum is reduced modulo 256, so only chars below 256 round-trip through
            // unhexDecode.
            hex.append(byteHex[((plainText.charAt(i) + offset) % keySpace) ^ xorMask]);
        }

        return hex.toString();
    }

    public Crypto(JegRenderer console) {
        this.console = console;
        for (int i = 0; i < keySpace; i++) {
            byteHex[i] = hexDigits[i / 16] + hexDigits[i % 16];
        }
    }
}
