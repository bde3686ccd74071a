/*
 * Recovers three strings hidden in a raw image resource. decodeResource decodes the stream into a
 * bitmap, and decodeBitmap reads hex digits from the low bits of pixels along a pseudo-random
 * walk. hexToString turns each digit run into characters, and the getters return null until a code
 * is stored.
 */
package com.raltatia.datacollection.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.raltatia.datacollection.util.Logger;

public class ImageCodeDecoder {

  private String firstCode;
  private String secondCode;
  private String thirdCode;



  public String getFirstCode() {
    return firstCode;
  }

  public String getSecondCode() {
    return secondCode;
  }

  public String getThirdCode() {
    return thirdCode;
  }


  public void decodeResource(Context context, int resourceId) {
    if (context == null) {
      Logger.log("ExceptionsProcessor","decode: context is null");
    } else {
      decodeBitmap(BitmapFactory.decodeStream(context.getResources().openRawResource(resourceId)));
    }
  }

  /**
   * Reads three hex-encoded codes hidden in the lowest bits of pseudo-randomly chosen,
   * non-black pixels; each code ends with the character 'G'.
   */
  private void decodeBitmap(Bitmap bitmap) {
    int h = bitmap.getHeight();
    int w = bitmap.getWidth();
    // The walk is seeded by the low 12 bits of the centre pixel. Each step multiplies by 171
    // modulo 30269 and maps the result to column pixels % w and row pixels / w, so that row must
    // stay below the height.
    int pixels = bitmap.getPixel(w / 2, h / 2) & 0xFFF;
    StringBuilder builder = new StringBuilder();
    int segment = 0;
    do {
      char character;
      int pixel;
      int value = 0;
      for (int i=0; i<5; i++) {
        pixels = (pixels * 171) % 30269;
        pixel = bitmap.getPixel(pixels % w, pixels / w);
        // Black pixels carry no bit: i-- retries the same bit position with the next walk step.
        if ((pixel & 0xFFFFFF) != 0) {
          if ((pixel & 0x1) != 0) {
            value += 1 << i;
          }
        } else {
          i--;
        }
      }
      // Five bits, least significant first, give 0 to 31. Values of 10 and up map to 'A' onward,
      // so 16 yields 'G', which ends a code.
      if (value >= 0xa) {
        character = (char)(0x41 + value - 0xa);
      } else {
        character = (char)(0x30 + value);
      }
      if (character == 'G') {
        if (segment == 0) {
          firstCode = hexToString(builder.toString());
        } else if (segment == 1) {
          secondCode = hexToString(builder.toString());
        } else {
          thirdCode = hexToString(builder.toString());
        }
        segment += 1;
        if (segment == 3) {
          bitmap.recycle();
          return;
        }
        builder = new StringBuilder();
      } else {
        builder.append(character);
      }
    } while (true);
  }

  /**
   * Returns null for empty or odd-length input; otherwise each digit pair is parsed as hex, e.g.
   * "3031" becomes "01".
   */
  private String hexToString(String str) {
    String result = null;
    int length = str.length();
    if (length != 0 && length % 0x2 == 0) {
      StringBuilder builder = new StringBuilder();
      for (int i=0; i<length; i+=0x2) {
        char firstChar = str.charAt(i);
        char secondChar = str.charAt(i + 1);
        Integer decimal = Integer.decode("0x" + firstChar + secondChar);
        builder.append((char)decimal.intValue());
      }
      result = builder.toString();
    }
    return result;
  }
}
