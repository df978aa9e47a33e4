/* Stand-in for msquic, which can't be had here: an empty library, so that psnpn1117r2_quic's
 * System.loadLibrary("msquic") finds it. The stand-in psnpn1117r2_quic.c beside it needs nothing
 * from it. */
