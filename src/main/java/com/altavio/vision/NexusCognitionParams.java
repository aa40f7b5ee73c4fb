/*
 * Copy-constructible extension of CognitionParams that adds a mapping from fit error to a packed
 * RGB display color.
 */
package com.altavio.vision;

import com.altavio.nexway.CognitionParams;

public class NexusCognitionParams extends com.altavio.nexway.CognitionParams {

    public NexusCognitionParams(com.altavio.nexway.CognitionParams cp) {
        super(cp);
    }

    public NexusCognitionParams(NexusCognitionParams p) {
        super(p);
    }

    public NexusCognitionParams() {
        super();
    }

    public int computeFitDisplayColor(float fitError) {
        // With gain 100, an error of 0.5 gives gray 50 and color 0x32FF32. An error of 3 gives
        // 300, which is outside 0 to 255, so gray becomes 0xff; negative results are clamped the
        // same way.
        int gray = (int)(fitError * getFitDisplayGain());
        if ((gray < 0) || (gray > 0xff))
            gray = 0xff;
        // red and blue follow the error, green is always full
        return (gray << 16) | 0xff00 | gray;
    }
}
