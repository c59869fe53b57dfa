/*
 * DeriveKey turns a string of any length into a 16-byte key by chaining AES over its bytes. The
 * input's bytes are zero-padded to whole 16-byte blocks, and the chain value starts from the fixed
 * IV table. Each block then serves as the AES key, via AESCryptoUtils with AESIV, to encode the
 * previous chain value XORed with mShift. That result is XORed with the previous chain value to
 * give the next one. The last chain value is the key returned.
 */
package com.lannebex.vdc;

import android.util.Log;

import java.util.Arrays;

public class KDA
{
    private static final String TAG = KDA.class.getSimpleName();

    private static final int key_len = 16;
    private static final int block_len = 16;

    private static final byte[] IV = {    
        (byte)0xfb,(byte)0x6d,(byte)0x1f,(byte)0x55,(byte)0x18,(byte)0xd0,(byte)0x5f,(byte)0x20,
        (byte)0x2c,(byte)0x8c,(byte)0x18,(byte)0x13,(byte)0x00,(byte)0xdc,(byte)0x10,(byte)0xce};

    private static final byte[] mShift = {    
        (byte) 0x35, (byte) 0xf2, (byte) 0xa5, (byte) 0x68, (byte) 0x0d, (byte) 0x66, (byte) 0xda, (byte) 0x5b,
        (byte) 0xeb, (byte) 0xd4, (byte) 0x77, (byte) 0x75, (byte) 0x98, (byte) 0xc4, (byte) 0xd1, (byte) 0x6c};

    private static final byte[] AESIV = {    
        (byte)0xC0,(byte)0xEB,(byte)0xF0,(byte)0xE1,(byte)0xC7,(byte)0xC7,(byte)0x99,(byte)0xC9,
        (byte)0xDC,(byte)0x81,(byte)0x79,(byte)0x76,(byte)0x5A,(byte)0x3C,(byte)0x53,(byte)0x15};

    static byte[]  DeriveKey(String input)
    {
        /* DeriveKey takes a string of arbitrary length and produces a 16 byte key derived from the string. */

        if(input == null || input.isEmpty()){
            Log.d(TAG, "DeriveKey input string is null or empty.");
            return null;
        }

        // getBytes() uses the platform default charset, so the same string gives the same key only
        // where that charset matches. For example, 20 bytes leaves rem 4 and is padded to 32
        // bytes, which means two rounds.
        int rem = input.getBytes().length % block_len ;

        byte[] tempA = new byte[block_len];
        byte[] tempB = new byte[block_len];
        byte[] temp;
        byte[] in = input.getBytes();

        // pad the input up to a whole number of blocks
        if( rem != 0)
        {
            in = Arrays.copyOf(in, in.length + block_len - rem);
        }

        int len = in.length / block_len ;

        byte key[][] = new byte[len+1][key_len];

        key[0] =IV;

        // build our keys for each interation
        for (int i = 1; i < len+1; i++)
        {
            System.arraycopy(in, (i-1)*block_len, key[i], 0, block_len);

            for(int k=0; k<block_len; k++){
                tempA[k] = (byte)(key[i-1][k] ^ mShift[k]);
            }

            AESCryptoUtils aes;

            try {
                aes = new AESCryptoUtils(key[i], AESIV);
            } catch (Exception e) {
                Log.d(TAG, "Error constructing AESCryptoUtils");
                return null;
            }

            // The XOR loop below reads the first block_len bytes of the encoded result, so that
            // result must be at least 16 bytes long.
            byte[] b = aes.encode(tempA).getBytes();

            for(int j = 0; j < block_len; j++){
                tempB[j] = (byte)(key[i-1][j] ^ b[j]);
            }

            key[i] = tempB;
            // Fresh arrays are needed because key[i] now refers to tempB, and reusing it would
            // overwrite the chain value for the next round.
            tempA = new byte[block_len];
            tempB = new byte[block_len];
            key[i-1] = new byte[block_len];

        }

        /* output the last key in the list */
        temp = key[len];
        return temp;
    }
}
