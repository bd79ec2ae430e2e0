#!/usr/bin/env python3
"""Stand-in for the chart API that the app requests (the real host is gone).

Answers GET /pollster/api/charts.json?topic=T&state=S with the JSON array of the charts in
charts.json beside it whose topic and state match, and 404 for any other path. Requests may come
in absolute form, as a proxy receives them. Usage: server.py PORT
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs, urlsplit

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "charts.json")) as f:
    CHARTS = json.load(f)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        if url.path != "/pollster/api/charts.json":
            self.send_error(404)
            return
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        body = json.dumps([c for c in CHARTS if c["topic"] == query.get("topic")
                           and c["state"] == query.get("state")]).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
