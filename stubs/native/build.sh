#!/bin/sh
# Builds the JNI stand-ins libHMSGallery_sunny.so and libHMSGallery_imagelib.so into OUTDIR.
# Usage: stubs/native/build.sh OUTDIR   (load them with -Djava.library.path=OUTDIR)
set -e
OUT=${1:?usage: build.sh OUTDIR}
HERE=$(cd "$(dirname "$0")" && pwd)
JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
[ -f "$JDK/include/jni.h" ] || JDK=$JAVA_HOME
mkdir -p "$OUT"
CFLAGS="-shared -fPIC -O2 -Wall -Wno-unused-parameter -I$JDK/include -I$JDK/include/linux"
gcc $CFLAGS -o "$OUT/libHMSGallery_sunny.so" "$HERE/sunny.c"
gcc $CFLAGS -o "$OUT/libHMSGallery_imagelib.so" "$HERE/imagelib.c" -lm
