/*
 * Encrypts and decrypts strings with a symmetric key that is generated once per instance and never
 * exposed. As a result, only the same instance, with the same algorithm, can decrypt its own
 * output. Each cipher text is hex-encoded as one IV-length byte, then the IV, then the encrypted
 * bytes. decrypt parses this layout back before running the cipher.
 */
package com.belrito.xsp.app.base.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

public class SymmetricEncryptDecrypt {
   
	/**
	 * The name is passed both to KeyGenerator and, through transformation(), to
	 * Cipher.getInstance.
	 */
	public static enum AlgorithmType 
	{
		DES("DES"),
		AES("AES");
		
		private String name;
		AlgorithmType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}		
	}

    private AlgorithmType algorithm = null;
    private Key key = null;
    
    public SymmetricEncryptDecrypt(AlgorithmType algorithm) throws Exception {
    	if(algorithm == null) {
             throw new NullPointerException("Algorithm must be not null");
    	}
    	this.algorithm = algorithm;
        KeyGenerator keyGen = KeyGenerator.getInstance(algorithm.getName());
        key = keyGen.generateKey();
    }    
   
    
    public AlgorithmType getAlgorithm() {
		return algorithm;
	}


	/**
	 * Only the algorithm changes here; the key generated in the constructor stays the same.
	 */
	public void setAlgorithm(AlgorithmType algorithm) {
		this.algorithm = algorithm;
	}


	public String encrypt(String plainTextString) throws InvalidKeyException, BadPaddingException, 
	   IllegalBlockSizeException, NoSuchAlgorithmException, NoSuchPaddingException {   
        Cipher cipher = Cipher.getInstance(transformation());
        // Passing a SecureRandom without parameters lets the cipher choose a fresh random IV on
        // each call, so encrypting the same text twice gives different output. getBytes uses the
        // platform default charset, and decrypt's new String must match it.
        cipher.init(Cipher.ENCRYPT_MODE, key, new SecureRandom());
        byte[] iv = cipher.getIV();
        
        byte[] cipherText = cipher.doFinal(plainTextString.getBytes());
        byte[] output = new byte[1 + iv.length + cipherText.length];
        // The IV length fits in one byte, so IVs up to 255 bytes are supported. Example with DES:
        // an 8-byte IV and "abc" padded to 8 bytes gives 1 + 8 + 8 = 17 bytes, which is 34 hex
        // characters.
        output[0] = (byte) iv.length;
        System.arraycopy(iv, 0, output, 1, iv.length);
        System.arraycopy(cipherText, 0, output, 1 + iv.length, cipherText.length);
        return toHexString(output);
    }

    /**
     * AES uses GCM, which authenticates the data and needs no padding. Every other algorithm uses
     * CBC with PKCS5 padding.
     */
    private String transformation() {
        return algorithm == AlgorithmType.AES ? "AES/GCM/NoPadding"
                : algorithm.getName() + "/CBC/PKCS5Padding";
    }

    public String decrypt(String hexEncodedCipherText) throws InvalidKeyException, BadPaddingException, IllegalBlockSizeException, 
        NoSuchAlgorithmException, NoSuchPaddingException { 
        // Each byte takes two hex characters, so an odd trailing character is ignored. A non-hex
        // pair throws NumberFormatException.
        byte[] newCipherText = new byte[hexEncodedCipherText.length()/2];

        for (int i=0;i<newCipherText.length;i++) 
           newCipherText[i] = (byte)Integer.parseInt(hexEncodedCipherText.substring(2*i,2*i+2),16);

        int ivLength = newCipherText.length > 0 ? (newCipherText[0] & 0xFF) : 0;
        // Rejects empty input, a zero IV length, or an IV length longer than the bytes that follow
        // the length byte.
        if (ivLength == 0 || ivLength > newCipherText.length - 1) {
            throw new IllegalBlockSizeException("Invalid cipher text");
        }
        // For GCM, 128 is the authentication tag length in bits, and the IV is read in place from
        // offset 1.
        AlgorithmParameterSpec spec = algorithm == AlgorithmType.AES
                ? new GCMParameterSpec(128, newCipherText, 1, ivLength)
                : new IvParameterSpec(newCipherText, 1, ivLength);

        Cipher cipher2 = Cipher.getInstance(transformation());
        try {
            cipher2.init(Cipher.DECRYPT_MODE, key, spec);
        } catch (InvalidAlgorithmParameterException e) {
            // Invalid parameters are rethrown as InvalidKeyException so the method keeps its
            // declared exceptions.
            throw new InvalidKeyException(e.getMessage(), e);
        }
        byte[] newPlainText = cipher2.doFinal(newCipherText, 1 + ivLength,
                newCipherText.length - 1 - ivLength);
        
        return new String(newPlainText);
    }
    
    public String toHexString(byte[] block) 
    {
      StringBuffer buf = new StringBuffer();

        for (int i=0;i<block.length;i++) 
        { 
           // Adding 0x100 forces three hex digits, and substring(1) keeps the last two, preserving
           // a leading zero. Example: byte 0x0A gives "10a", which becomes "0a".
           buf.append(Integer.toHexString(0x0100 + (block[i] & 0x00FF)).substring(1));	   
        }
        return buf.toString();
     }   
    
    /**
     * After this call, encrypt and decrypt throw NullPointerException in transformation(), because
     * algorithm is null.
     */
    public void destroy() {
    	algorithm = null;
    	key = null;
    }        
}
