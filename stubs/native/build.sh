#!/bin/bash
# Builds the stand-in native library of br.com.ixvebex.cryptoapi.Crypto (see cryptoapi.c)
# as OUTDIR/libcryptoapi64.so. Needs gcc, a JDK (javac on the PATH) and Debian's libssl-dev.
# Usage: bash stubs/native/build.sh OUTDIR
set -euo pipefail

if [ $# -ne 1 ]; then
    echo "usage: $0 OUTDIR" >&2
    exit 2
fi
OUTDIR="$1"
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
JDK_HOME="$(dirname "$(dirname "$(readlink -f "$(which javac)")")")"

mkdir -p "$OUTDIR"
gcc -shared -fPIC -O2 -Wall -Wno-deprecated-declarations \
    -I"$JDK_HOME/include" -I"$JDK_HOME/include/linux" \
    -o "$OUTDIR/libcryptoapi64.so" "$HERE/cryptoapi.c" -lcrypto
