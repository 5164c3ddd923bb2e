/*
 * Callers set key, usually from decodeMasterCode, and then message as public fields, and only then
 * call encode(). The two methods share no other state.
 */
package PridaRel;

import java.io.UnsupportedEncodingException;

/**
 * Keyed encoding of the commands sent to the Telepat system. The key is derived from the user's
 * 10-digit master code, and the receiving system reverses encode() with the same key.
 */
public class MessageCipher
{
  public String key = "";
  public String message = "";
  private static String hexDigits = "0123456789ABCDEF";

  /**
   * The same code always gives the same 16-character key: each step of a 64-bit linear
   * congruential generator seeded with the code gives one hex digit.
   */
  public String decodeMasterCode(long code)
  {
    StringBuffer result = new StringBuffer();
    long state = code;
    for (int i = 0; i < 16; i++)
    {
      state = state * 6364136223846793005L + 1442695040888963407L;
      // The unsigned shift keeps the top four bits, 0 to 15, which index hexDigits. The key is
      // therefore always 16 upper-case hex characters.
      result.append(hexDigits.charAt((int) (state >>> 60)));
    }
    return result.toString();
  }

  /**
   * Each UTF-8 byte of message is XOR-ed with the key byte at the same position (the key repeats)
   * and written as two hex digits, so the text holds only letters and digits. An empty key
   * throws.
   */
  public String encode() throws UnsupportedEncodingException
  {
    byte data[] = message.getBytes("UTF-8");
    byte keyData[] = key.getBytes("UTF-8");
    StringBuffer result = new StringBuffer();
    for (int i = 0; i < data.length; i++)
    {
      // The & 0xFF undoes sign extension for bytes above 0x7F, keeping value in 0..255. For
      // example, 'b' (0x62) with key byte 'A' (0x41) gives 0x23, which is written as "23". The
      // output is two characters per message byte.
      int value = (data[i] ^ keyData[i % keyData.length]) & 0xFF;
      result.append(hexDigits.charAt(value >> 4));
      result.append(hexDigits.charAt(value & 0x0F));
    }
    return result.toString();
  }
}
