"""Local stand-in for the five outside services the extensions notify: Slack incoming webhooks,
Microsoft Teams connectors, the Cisco Spark API (access token and messages), the PagerDuty events
API and the ServiceNow table API. Written from what the extensions send, not from those services.
It checks each request, keeps what it accepts and builds its reply from that.

Run: python3 stubs/services.py [port]   (default 8089, on localhost)
GET /received lists the accepted requests in order."""
import base64
import json
import secrets
import sys
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

SPARK_CLIENT_ID = "stub-client"
SPARK_CLIENT_SECRET = "stub-secret"
SPARK_REFRESH_TOKEN = "stub-refresh"
SERVICENOW_USER = "admin"
SERVICENOW_PASSWORD = "stub-password"

received = []
spark_tokens = set()
tickets = []


def spark_token(body, auth):
    if body.get("grant_type") != "refresh_token":
        return 400, {"message": "grant_type must be refresh_token"}
    given = (body.get("client_id"), body.get("client_secret"), body.get("refresh_token"))
    if given != (SPARK_CLIENT_ID, SPARK_CLIENT_SECRET, SPARK_REFRESH_TOKEN):
        return 401, {"message": "unknown client or refresh token"}
    token = secrets.token_hex(16)
    spark_tokens.add(token)
    return 200, {"access_token": token, "expires_in": 1209599}


def spark_message(body, auth):
    if not auth.startswith("Bearer ") or auth[len("Bearer "):] not in spark_tokens:
        return 401, {"message": "no valid access token"}
    if not body.get("roomId") or not (body.get("text") or body.get("markdown")):
        return 400, {"message": "roomId and text or markdown are required"}
    return 200, {"id": secrets.token_hex(8), "roomId": body["roomId"],
                 "created": datetime.now(timezone.utc).isoformat()}


def pagerduty_event(body, auth):
    errors = []
    if not body.get("routing_key"):
        errors.append("routing_key is missing")
    if body.get("event_action") not in ("trigger", "acknowledge", "resolve"):
        errors.append("event_action must be trigger, acknowledge or resolve")
    payload = body.get("payload") or {}
    for field in ("summary", "source"):
        if not payload.get(field):
            errors.append("payload." + field + " is missing")
    if payload.get("severity") not in ("critical", "error", "warning", "info"):
        errors.append("payload.severity must be critical, error, warning or info")
    if errors:
        return 400, {"status": "invalid event", "errors": errors}
    return 202, {"status": "success", "message": "Event processed", "dedup_key": secrets.token_hex(16)}


def servicenow_incident(body, auth):
    expected = base64.b64encode(f"{SERVICENOW_USER}:{SERVICENOW_PASSWORD}".encode()).decode()
    if auth != "Basic " + expected:
        return 401, {"error": {"message": "User Not Authenticated"}}
    record = dict(body, sys_id=secrets.token_hex(16), number="INC%07d" % (10001 + len(tickets)))
    tickets.append(record)
    return 201, {"result": record}


def message_text(ok_reply):
    def handle(body, auth):
        if not body.get("text"):
            return 400, "no_text"
        return 200, ok_reply
    return handle


ROUTES = [
    ("/slack/", message_text("ok")),
    ("/teams/", message_text("1")),
    ("/spark/access_token", spark_token),
    ("/spark/messages", spark_message),
    ("/pagerduty/v2/enqueue", pagerduty_event),
    ("/servicenow/api/now/table/incident", servicenow_incident),
]


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, content):
        data = (content if isinstance(content, str) else json.dumps(content)).encode()
        self.send_response(status)
        self.send_header("Content-Type", "text/plain" if isinstance(content, str) else "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == "/received":
            self.reply(200, received)
        else:
            self.reply(404, {"message": "not found"})

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        handler = next((h for route, h in ROUTES if self.path == route
                        or (route.endswith("/") and self.path.startswith(route) and len(self.path) > len(route))), None)
        if handler is None:
            return self.reply(404, {"message": "not found"})
        try:
            body = json.loads(raw or b"null")
        except ValueError:
            body = None
        if not isinstance(body, dict):
            return self.reply(400, {"message": "body is not a JSON object"})
        auth = self.headers.get("Authorization", "")
        status, content = handler(body, auth)
        if status < 300:
            entry = {"route": self.path, "body": body}
            if auth:
                entry["authorization"] = auth
            received.append(entry)
            print(json.dumps(entry), flush=True)
        self.reply(status, content)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    print(f"stand-in services on http://localhost:{port}", flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
