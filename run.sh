#!/bin/bash
# bash run.sh test            build with Maven and run all tests
# bash run.sh start [--tablet] start the app in Robolectric, print the issue list, write a screenshot
# Both run the publisher's server stand-in (stubs/server) on 127.0.0.1:443 meanwhile.
set -euo pipefail
cd "$(dirname "$0")"

start_server() {
    mkdir -p target
    python3 stubs/server/server.py --host 127.0.0.1 --port 443 --certdir target/cert > target/server.log 2>&1 &
    SERVER=$!
    trap 'kill $SERVER 2>/dev/null; wait $SERVER 2>/dev/null || true' EXIT
    for _ in $(seq 150); do
        if grep -q READY target/server.log; then
            # the app checks certificates: the tests trust the stand-in's self-made one
            rm -f target/cert/trust.p12
            keytool -importcert -noprompt -alias server -file target/cert/server.crt \
                -keystore target/cert/trust.p12 -storepass magazine > /dev/null
            return
        fi
        kill -0 $SERVER 2>/dev/null || break
        sleep 0.2
    done
    cat target/server.log >&2
    echo "server stand-in did not start" >&2
    exit 1
}

case "${1:-}" in
test)
    start_server
    mvn -B -ntp -Dstyle.color=never test
    ;;
start)
    tablet=false
    [ "${2:-}" = "--tablet" ] && tablet=true
    start_server
    mvn -B -ntp -Dstyle.color=never -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false -Dtablet=$tablet
    ;;
*)
    echo "usage: bash run.sh test | start [--tablet]" >&2
    exit 2
    ;;
esac
