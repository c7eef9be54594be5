package com.seldetra.synchronizeultimate.util;

// GraphicsUtils under the name its callers use.
public class ImageUtils extends GraphicsUtils {
}
