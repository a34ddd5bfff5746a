package com.garbebex.obusdkguizhou.impl

/**
 * Public top-level constant, so a second TAG in this package would not compile.
 */
const val TAG = "ObuSdkImpl"
