#!/bin/bash
# Stand-in environment for the app's servers: creates the TLS key/trust stores and a hosts file
# in stubs/work, runs stubs/server/StubServer.java on port 443 around the given command
# (e.g. `bash stubs/run.sh mvn -q test`) and exits with that command's status.
S=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
W=$S/work
mkdir -p "$W"
if [ ! -f "$W/keystore.p12" ] || [ ! -f "$W/truststore.jks" ]; then
  rm -f "$W/keystore.p12" "$W/truststore.jks"
  { keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=hortmap.example \
    -ext san=dns:hortmap.example,dns:timetables.example,dns:graphhopper.com \
    -keystore "$W/keystore.p12" -storetype PKCS12 -storepass hortmap -keypass hortmap &&
  keytool -exportcert -rfc -alias stub -keystore "$W/keystore.p12" -storepass hortmap -file "$W/cert.pem" &&
  keytool -importcert -noprompt -alias stub -file "$W/cert.pem" -keystore "$W/truststore.jks" \
    -storetype JKS -storepass hortmap; } >>"$W/server.log" 2>&1 || { echo "keytool failed, see $W/server.log" >&2; exit 1; }
fi
echo "127.0.0.1 localhost hortmap.example timetables.example graphhopper.com" >"$W/hosts"
up() { (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; }
if up; then echo "port 443 is already in use" >&2; exit 1; fi
java "$S/server/StubServer.java" "$S" >>"$W/server.log" 2>&1 &
P=$!
echo $P >"$W/server.pid"
trap 'kill $P 2>/dev/null; wait $P 2>/dev/null; rm -f "$W/server.pid"' EXIT
trap 'exit 130' INT TERM
until up && [ -f "$W/Hortica.gemf" ]; do
  kill -0 $P 2>/dev/null || { echo "stub server failed, see $W/server.log" >&2; exit 1; }
  sleep 0.5
done
"$@"
