#!/bin/bash
# Starts the web stand-in (stubs/WebStandIn.java: www.uniprot.org, files.rcsb.org and the update
# server, from the files in stubs/) on port 443 and then the program, whose JVM resolves those
# hosts to 127.0.0.1 through stubs/hosts and trusts the stand-in's certificate. Arguments are
# passed on to the program. The stand-in stops when the program ends.
# Usage: stubs/run.sh [program arguments]    (as root, for port 443; JAR=... to pick the jar)
# With --keys it only makes the key stores. With --serve-only it makes the key stores, starts the stand-in in the background, prints its
# process id and returns (for test runs). Its requests are logged in stubs/standin.log.
# The program runs in the caller's working directory (where it keeps its .ini file).
S=$(cd "$(dirname "$0")" && pwd)
JAR=${JAR:-$S/../target/crosslink-search-1.0.jar}
PASS=changeit

if [ ! -f "$S/standin.p12" ] || [ ! -f "$S/standin-trust.p12" ]; then
	rm -f "$S/standin.p12" "$S/standin-trust.p12" "$S/standin.cer"
	keytool -genkeypair -keystore "$S/standin.p12" -storetype PKCS12 -storepass $PASS \
		-alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=web stand-in" \
		-ext "SAN=dns:www.uniprot.org,dns:files.rcsb.org,dns:updates.example" >&2 || exit 1
	keytool -exportcert -keystore "$S/standin.p12" -storepass $PASS -alias standin -file "$S/standin.cer" >&2 || exit 1
	keytool -importcert -noprompt -keystore "$S/standin-trust.p12" -storetype PKCS12 -storepass $PASS \
		-alias standin -file "$S/standin.cer" >&2 || exit 1
	rm -f "$S/standin.cer"
fi
# --keys only makes the key stores (the test JVM must find its trust store when it starts)
[ "$1" = "--keys" ] && exit 0

java "$S/WebStandIn.java" 443 "$S/standin.p12" $PASS >"$S/standin.log" 2>&1 &
STANDIN=$!
for i in $(seq 100); do
	(exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
	kill -0 $STANDIN 2>/dev/null || { echo "web stand-in did not start" >&2; exit 1; }
	sleep 0.2
done
if [ "$1" = "--serve-only" ]; then
	echo $STANDIN
	exit 0
fi
trap 'kill $STANDIN' EXIT

java "-Djdk.net.hosts.file=$S/hosts" \
	"-Djavax.net.ssl.trustStore=$S/standin-trust.p12" -Djavax.net.ssl.trustStorePassword=$PASS \
	-jar "$JAR" "$@"
