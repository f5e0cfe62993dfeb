/*
 * Passes each value to the MD5 digest through the superclass and also records it as text, one
 * value per line, so toDebugString shows exactly what was hashed.
 */
package com.melnodor.sb.util;

public class Md5HelperDebug extends Md5Helper {

    private StringBuffer sb = new StringBuffer();

    @Override
    public void update(CharSequence str) {
        super.update(str);
        // A null string adds nothing to the digest, so it is left out of the record too.
        if (str != null) {
            sb.append(str + "\n");
        }
    }

    @Override
    public void update(byte[] bytes) {
        super.update(bytes);
        sb.append(new String(bytes) + "\n");
    }

    @Override
    public void update(boolean flag) {
        super.update(flag);
        sb.append(flag + "\n");
    }

    @Override
    public void update(int value) {
        super.update(value);
        sb.append(value + "\n");
    }

    public String toDebugString() {
        return sb.toString();
    }
}
