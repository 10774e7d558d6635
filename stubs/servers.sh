#!/usr/bin/env bash
# Starts and stops the servers the app needs here (both stand-ins for servers that can't be had):
#  - XMPP: Debian's ejabberd for domain "domainname" on 127.0.0.1:5222 (stubs/xmpp-server.sh);
#  - the backend stand-in (stubs/backend/BackendServer.java) on 127.0.0.1:80 and :443, answering from
#    $BACKEND_DATA (default stubs/backend/sample-data.json).
# It also writes, under $XMPP_DIR (default /tmp/xmpp-test-server), the files the app's JVM needs:
#  hosts (api.example and series.example -> 127.0.0.1, for -Djdk.net.hosts.file) and truststore.jks
#  (the JDK's CAs + ejabberd's + the backend's certificates, for -Djavax.net.ssl.trustStore).
#   servers.sh start <class path holding the app's classes and gson>   |   servers.sh stop
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
export XMPP_DIR=${XMPP_DIR:-/tmp/xmpp-test-server}
DATA=${BACKEND_DATA:-$HERE/backend/sample-data.json}
PID=$XMPP_DIR/backend.pid

stop_backend() {
  if [ -s "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; then kill "$(cat "$PID")"; sleep 1; fi
  rm -f "$PID"
}

case "${1:-start}" in
start)
  bash "$HERE/xmpp-server.sh" start
  if [ ! -s "$XMPP_DIR/backend.p12" ]; then
    openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -sha256 -subj "/CN=api.example" \
      -addext "subjectAltName=DNS:api.example,DNS:series.example" \
      -keyout "$XMPP_DIR/backend.key" -out "$XMPP_DIR/backend.crt" 2>/dev/null
    openssl pkcs12 -export -in "$XMPP_DIR/backend.crt" -inkey "$XMPP_DIR/backend.key" \
      -out "$XMPP_DIR/backend.p12" -passout pass:changeit
    keytool -delete -noprompt -alias backend-stand-in -keystore "$XMPP_DIR/truststore.jks" -storepass changeit >/dev/null 2>&1 || true
    keytool -importcert -noprompt -alias backend-stand-in -file "$XMPP_DIR/backend.crt" \
      -keystore "$XMPP_DIR/truststore.jks" -storetype JKS -storepass changeit >/dev/null
  fi
  printf '127.0.0.1 localhost api.example series.example\n' > "$XMPP_DIR/hosts"
  stop_backend
  nohup java -cp "$2" "$HERE/backend/BackendServer.java" "$DATA" 80 443 "$XMPP_DIR/backend.p12" \
    > "$XMPP_DIR/backend.log" 2>&1 &
  echo $! > "$PID"
  for _ in $(seq 1 60); do
    if grep -q "backend stand-in up" "$XMPP_DIR/backend.log"; then break; fi
    kill -0 "$(cat "$PID")" 2>/dev/null || { cat "$XMPP_DIR/backend.log" >&2; exit 1; }
    sleep 0.5
  done
  cat "$XMPP_DIR/backend.log"
  ;;
stop)
  stop_backend
  bash "$HERE/xmpp-server.sh" stop
  ;;
*) echo "usage: $0 start <class path>|stop" >&2; exit 2 ;;
esac
