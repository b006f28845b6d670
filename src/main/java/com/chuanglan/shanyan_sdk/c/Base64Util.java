/*
 * Converts between byte arrays and Base64 text using the standard 64-character alphabet with '='
 * padding. encode packs each three bytes into a 24-bit value, emits four 6-bit characters and adds
 * a space after every fifteen groups. decode collects the output of decodeInto, which skips
 * whitespace before each four-character group, so text produced by encode decodes back to the same
 * bytes.
 */
package com.chuanglan.shanyan_sdk.c;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Base64和字节数组相互转换
 */
public class Base64Util{
    private static final char[] alphabet
        = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * Maps one Base64 character to its 6-bit value; '=' maps to 0 so padded groups can still be
     * summed, and any other character outside the alphabet throws a RuntimeException.
     */
    private static int decodeBase64Char(char ch)
    {
        if(ch>='A'&&ch<='Z')
            return ch-'A';
        else if(ch>='a'&&ch<='z')
            return ch-'a'+26;
        else if(ch>='0'&&ch<='9')
            return ch-'0'+26+26;
        else
        {
            switch(ch)
            {
                case '+':
                    return 62;
                case '/':
                    return 63;
                case '=':
                    return 0;
                default:
                    throw new RuntimeException("unexpected code: "+ch);
            }
        }
    }
  public static String encode(byte[] data)// 将byte数组转为Base64格式
  {
    StringBuffer buffer = new StringBuffer(data.length * 3 / 2);
    int i = 0;
    for (int index = 0; i <=(data.length-3); i += 3) {//一组
      //byte  转换为 int ，低8位 有效；字节之间 拼接 三个字节组为24位
      int val = (0xFF & (int) data[i]); 
      val <<= 8;
      if ((i + 1) < data.length) {
        val |= (0xFF & (int) data[i + 1]);
      }
      val <<= 8;
      if ((i + 2) < data.length) {
        val |= (0xFF & (int) data[i + 2]);
      }
      buffer.append(alphabet[(val >> 18) & 0x3F]);//先右移18位 得到6位数字   值范围：（0000 0000 - 0011 1111）
      buffer.append(alphabet[(val >> 12) & 0x3F]);//先右移12位 得到6位数字   值范围：（0000 0000 - 0011 1111）
      buffer.append(alphabet[(val >> 6) & 0x3F]);//先右移6位 得到6位数字   值范围：（0000 0000 - 0011 1111）
      buffer.append(alphabet[(val) & 0x3F]);///得到6位数字   值范围：（0000 0000 - 0011 1111）
        // index counts full groups since the last space and is tested before it is incremented, so
        // the space follows the fifteenth group, that is every 60 characters.
        if(index++>=14)//每15组后插入一个空格
        {
            index=0;
            buffer.append(" ");
        }
    }
	/*3个一组，如果一组不为3个
	如果为2个，则=填充一位(=);
	为1个，则=填充两位(==);
	*/
    if ((data.length - i)==2) {
        //2个
        int val = (0xFF & (int) data[i]) << 16;
        // Two leftover bytes 0x4D 0x61 give val 0x4D6100, whose top three 6-bit fields 19, 22 and
        // 4 become "TWE", and one '=' pads the group to four characters.
        val |= (0xFF & (int) data[i + 1]) << 8;
        buffer.append(alphabet[(val >> 18) & 0x3F]);
        buffer.append(alphabet[(val >> 12) & 0x3F]);
        buffer.append(alphabet[(val >> 6) & 0x3F]);
        buffer.append("=");
    }
    else if(data.length-1 ==i)
    {
        //1个
        int val = (0xFF & (int) data[i]) << 16;
        // A single leftover byte fills only two characters, the second carrying its low two bits
        // followed by zeros, so "==" pads the group to four.
        buffer.append(alphabet[(val >> 18) & 0x3F]);
        buffer.append(alphabet[(val >> 12) & 0x3F]);
        buffer.append("==");
    }
    return buffer.toString();
  }
  private static void decodeInto(String base64Text, OutputStream out) throws IOException {
      int length = base64Text.length();
      int ndx = 0;

      // skip whitespace before each group of four characters
      while(true) {
          // Characters at or below space, including the spaces encode inserts and any line breaks,
          // are skipped before each group; reaching the end of the text here ends decoding.
          while(ndx < length && base64Text.charAt(ndx) <= ' ')
              ndx++;
          if(ndx == length)
              break;
          // Each group needs four characters after the skipped whitespace, or charAt throws; for
          // "TWE=" the sum is 19<<18 + 22<<12 + 4<<6 = 0x4D6100, giving bytes 0x4D and 0x61.
          int i0 = (decodeBase64Char(base64Text.charAt(ndx))<<18)
                  + (decodeBase64Char(base64Text.charAt(ndx + 1))<<12);
          i0 += decodeBase64Char(base64Text.charAt(ndx + 2))<<6;
          i0 += decodeBase64Char(base64Text.charAt(ndx + 3));

          out.write((i0>>16)&0xFF);
          // '=' in the third position means the group held one byte and in the fourth two bytes;
          // breaking here also ignores any text after a padded group.
          if(base64Text.charAt(ndx + 2)=='=')
              break;
          out.write((i0>>8)&0xFF);
          if(base64Text.charAt(ndx + 3)=='=')
              break;
          out.write((i0)&0xFF);
          ndx += 4;
      }
  }

  public static byte[] decode(String base64Text) {//将Base64格式的字符串转化为byte数组
      ByteArrayOutputStream baos = null;
      try {
          baos = new ByteArrayOutputStream();
          decodeInto(base64Text, baos);
          return baos.toByteArray();
      }
      catch(IOException e) {
          // The IOException is rethrown as an unchecked exception without its message or cause.
          throw new RuntimeException();
      } finally {
          if (baos!=null){
              try {
                  baos.close();
              } catch (Exception e) {
                  e.printStackTrace();
              }
          }
      }
  }
}
