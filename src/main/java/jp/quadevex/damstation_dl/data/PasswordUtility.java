/*
 * Converts the password kept in the settings file to and from Base64 of its UTF-8 bytes, so
 * decode(encode(p)) gives back p.
 */
package jp.quadevex.damstation_dl.data;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 設定ファイルに保存するパスワードの符号化。<br>
 * 
 * UTF-8のバイト列をBase64で表す。暗号化ではない。
 */
public class PasswordUtility
{
    private PasswordUtility()
    {
    }

    public static String encode(String password)
    {
        if(null == password)
        {
            throw new NullPointerException("PasswordUtility.encode\n\t" + "password=" + password);
        }
        // For example, "secret" becomes "c2VjcmV0".
        return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @throws IllegalArgumentException Base64でない場合
     */
    public static String decode(String encodedPassword)
    {
        if(null == encodedPassword)
        {
            throw new NullPointerException("PasswordUtility.decode\n\t" + "encodedPassword=" + encodedPassword);
        }
        // The basic decoder rejects line breaks and any other character outside the Base64
        // alphabet.
        return new String(Base64.getDecoder().decode(encodedPassword), StandardCharsets.UTF_8);
    }
}
