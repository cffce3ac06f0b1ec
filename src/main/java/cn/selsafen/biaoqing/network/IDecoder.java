/*
 * Turns a buffer of received bytes into a string.
 */
package cn.selsafen.biaoqing.network;

import java.io.ByteArrayOutputStream;

public interface IDecoder {
    String decode(ByteArrayOutputStream originbuffer);

}
