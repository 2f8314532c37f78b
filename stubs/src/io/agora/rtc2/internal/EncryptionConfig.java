/* Stand-in for Agora RTC: io.agora.rtc:full-sdk is on Maven Central, but it is native code that the JVM cannot load. Only the members the app calls. */
package io.agora.rtc2.internal;

/** Media stream encryption: mode, key and the 32-byte salt for key derivation. */
public class EncryptionConfig {
    public enum EncryptionMode {
        AES_128_GCM2
    }

    public EncryptionMode encryptionMode;
    public String encryptionKey;
    public final byte[] encryptionKdfSalt = new byte[32];
}
