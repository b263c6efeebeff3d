// Stand-in for GalleryFinal's FunctionConfig (in the maker's com.vcom.common copy): how many photos may be
// picked at once. Editing and cropping are not offered by the system picker used here.
package com.vcom.common.galleryfinal;

public class FunctionConfig {
    final int maxSize;

    private FunctionConfig(Builder b) {
        this.maxSize = b.maxSize;
    }

    public static class Builder {
        private int maxSize = 1;

        public Builder setMutiSelectMaxSize(int maxSize) {
            this.maxSize = maxSize;
            return this;
        }

        public Builder setEnableEdit(boolean enable) {
            return this;
        }

        public Builder setEnableCrop(boolean enable) {
            return this;
        }

        public FunctionConfig build() {
            return new FunctionConfig(this);
        }
    }
}
