#!/bin/bash
# Starts the web stand-in (stubs/WebStandIn.java: www.uniprot.org, files.rcsb.org and the update
# server, from the files in stubs/) on port 443 and then the program, whose JVM resolves those
# hosts to 127.0.0.1 through stubs/hosts and trusts the stand-in's certificate. Arguments are
# passed on to the program. The stand-in stops when the program ends.
# Usage: stubs/run.sh [program arguments]    (as root, for port 443; JAR=... to pick the jar)
# With --serve-only it makes the key stores, starts the stand-in in the background, prints its
# process id and returns (for test runs). Its requests are logged in stubs/standin.log.
cd "$(dirname "$0")/.." || exit 1
JAR=${JAR:-target/merox-1.0.jar}
PASS=changeit

if [ ! -f stubs/standin.p12 ] || [ ! -f stubs/standin-trust.p12 ]; then
	rm -f stubs/standin.p12 stubs/standin-trust.p12 stubs/standin.cer
	keytool -genkeypair -keystore stubs/standin.p12 -storetype PKCS12 -storepass $PASS \
		-alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=web stand-in" \
		-ext "SAN=dns:www.uniprot.org,dns:files.rcsb.org,dns:updates.example" >&2 || exit 1
	keytool -exportcert -keystore stubs/standin.p12 -storepass $PASS -alias standin -file stubs/standin.cer >&2 || exit 1
	keytool -importcert -noprompt -keystore stubs/standin-trust.p12 -storetype PKCS12 -storepass $PASS \
		-alias standin -file stubs/standin.cer >&2 || exit 1
	rm -f stubs/standin.cer
fi

java stubs/WebStandIn.java 443 stubs/standin.p12 $PASS >stubs/standin.log 2>&1 &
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

java -Djdk.net.hosts.file=stubs/hosts \
	-Djavax.net.ssl.trustStore=stubs/standin-trust.p12 -Djavax.net.ssl.trustStorePassword=$PASS \
	-jar "$JAR" "$@"
