#!/usr/bin/env bash
# Lays out a stand-in install at P on the stand-in Windows host whose state folder
# $WINHOST_STATE names: the registry values that the programs read, the web service (and on an
# RPS server the data store and port sharing services) registered and running, the tray monitor
# running, and the install's files, made as plain file names exactly as the code spells them.
#   stubs/install.sh P [rps]
set -e
: "${WINHOST_STATE:?names the state folder of the stand-in Windows host}"
stubs=$(cd "$(dirname "$0")" && pwd)
P=$(realpath -m "$1")
rps=0 services=CASAD2DWebSvc
[ "$2" = rps ] && rps=1 services="CASAD2DWebSvc CASDatastoreSvc CASARPSWebSvc"
port=8014

root='HKLM\SOFTWARE\WebServiceAgent'
reg() { "$stubs/bin/reg" add "$@" /f >/dev/null; }
reg "$root" /v RPSServerFlag /d $rps
reg "$root\\InstallPath" /v Path /d "$P"
reg "$root\\WebService" /v Port /t REG_DWORD /d $port
reg "$root\\WebService" /v URL /d "http://localhost:$port"
reg "$root\\WebService" /v InternalPort /d $((port + 1))

mkdir -p "$WINHOST_STATE/services"
for s in $services; do echo 4 > "$WINHOST_STATE/services/$s"; done
"$stubs/bin/AFD2DMonitor.exe"

bin="$P\\BIN"
mkdir -p "$bin"
cp "$stubs/server.xml" "$P\\TOMCAT\\conf\\server.xml"
cp "$stubs/../src/main/resources/log4j2-changeProtocol.xml" "$P\\Configuration\\log4j2-changeProtocol.xml"
for f in 'TOMCAT\ARCFlash UI.url' 'Configuration\jobfeed.xml' 'TOMCAT\webapps\ROOT\jobfeed.xml'; do
  echo "URL=http://localhost:$port/" > "$P\\$f"
done
cp "$stubs/bundled-tool" "$bin/..\\..\\Common\\JRE\\bin\\keytool.exe"
cp "$stubs/bundled-tool" "$bin/..\\..\\Common\\Apache\\bin\\openssl.exe"
[ $rps = 0 ] || mkdir -p "$bin/..\\BIN\\RPSComm\\cert"
