#!/usr/bin/env bash
# Starts one of the programs on the stand-in install at P as the product's launcher would on
# Windows: in P\BIN, with "." and the stand-ins on PATH, and NativeFacade's stand-in (built here
# on first use) on java.library.path.
#   stubs/launch.sh P ChangeProtocol|ChangeProtocolHttp|ExportKeyStore
set -e
: "${WINHOST_STATE:?names the state folder of the stand-in Windows host}"
stubs=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$stubs")
native="$top/target/native"
if [ ! -f "$native/libNativeFacade.so" ] || [ "$stubs/NativeFacade.c" -nt "$native/libNativeFacade.so" ]; then
  jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  mkdir -p "$native"
  gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" -o "$native/libNativeFacade.so" "$stubs/NativeFacade.c"
fi
cd "$1\\BIN"
PATH=".:$stubs/bin:$PATH" exec java --add-exports java.base/sun.security.x509=ALL-UNNAMED \
  -Djava.library.path="$native" -cp "$top/target/classes:$top/target/lib/*" "com.ca.arcflash.common.$2"
