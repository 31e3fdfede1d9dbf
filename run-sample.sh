#!/bin/bash
# Runs SampleParserCode on this machine: builds, starts the OData stand-in
# (stubs/odata/ODataService.java) on a local port, runs the sample against it, stops the stand-in.
set -e
cd "$(dirname "$0")"
PORT=18080

mvn -B -q compile

if curl -s "http://localhost:$PORT/" > /dev/null; then
	echo "Port $PORT is taken; stop what answers there first." >&2
	exit 1
fi
java stubs/odata/ODataService.java "$PORT" &
STUB_PID=$!
trap 'kill "$STUB_PID"' EXIT
until curl -sf "http://localhost:$PORT/V4/Northwind/Northwind.svc/\$metadata" > /dev/null; do
	kill -0 "$STUB_PID" # ends the script if the stand-in has stopped, e.g. when the port is taken
	sleep 0.5
done

mvn -B -q exec:java \
	-Dodata.v2.feed.url="http://localhost:$PORT/PublicODataProvider/odata.svc/Customers" \
	-Dodata.v4.root.url="http://localhost:$PORT/V4/Northwind/Northwind.svc"
