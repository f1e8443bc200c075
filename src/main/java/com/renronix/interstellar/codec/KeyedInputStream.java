// Stand-in: the bundled rules asset is hidden by a key that is not decoded here. wrap hands the
// stream on as it is, and no rules asset ships, so without a chosen rules file no rules load.
package com.renronix.interstellar.codec;

import java.io.InputStream;

public class KeyedInputStream {
    public static InputStream wrap(InputStream in) {
        return in;
    }
}
