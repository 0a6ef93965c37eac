#!/usr/bin/env bash
# The start: builds when needed, makes a certificate for localhost under target/phone that the app's
# JVM trusts, starts the dispatch server stand-in on loopback and runs the app under Robolectric in
# a console that reads commands from standard input.
#   bash stubs/phone.sh STATE.json [PORT]
set -euo pipefail
state=$(readlink -f "$1")
port=${2:-8443}
cd "$(dirname "$0")/.."
t=target/phone
mkdir -p $t
if [ ! -f $t/cp.txt ] || [ -n "$(find src stubs pom.xml -newer $t/cp.txt -print -quit)" ]; then
  mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=$t/cp.txt -Dmdep.includeScope=test </dev/null
fi
if [ ! -f $t/trust.p12 ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj /CN=localhost -addext subjectAltName=DNS:localhost \
    -keyout $t/key.pem -out $t/cert.pem 2>/dev/null
  keytool -importcert -noprompt -alias localhost -file $t/cert.pem -keystore $t/trust.p12 -storetype PKCS12 \
    -storepass changeit </dev/null >/dev/null
fi
node stubs/dispatch-server.js "$state" "$port" $t/cert.pem $t/key.pem &
server=$!
trap 'kill $server' EXIT
sleep 1
java -Djava.net.preferIPv4Stack=true -Drobolectric.usePreinstrumentedJars=false \
  -Djavax.net.ssl.trustStore=$t/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat $t/cp.txt)" org.junit.runner.JUnitCore phone.Console
