// Stand-in for the platform's encrypter: secrets are stored plainly here, so decode gives them back.
package kd.bos.encrypt;

public class EncrypterFactory {

    private static final Encrypter ENCRYPTER = new Encrypter();

    public static Encrypter getEncrypter() {
        return ENCRYPTER;
    }

    public static class Encrypter {

        public String decode(String s) {
            return s;
        }
    }
}
