"""Stand-in for the chat-completions HTTP API that AIService posts to (COVRA_AI_API_URL).

Serves POST <any path ending in /chat/completions> on 127.0.0.1. Instead of a language model it
reads the conversation AIService sends: the target (Feature Type / Feature Name) from the system
message, the device states from the user messages (as the MCP stand-in's State-Tool writes them)
and its own earlier commands from the assistant messages. It explores the screens: COMPLETE once
the current activity is the target's class, otherwise a CLICK on the untried element whose text
best matches the target's name, PRESS back when the screen has nothing untried left, and
IMPOSSIBLE when no screen seen so far has anything left to try.
Usage: python3 chat_server.py [port]   (or the PORT environment variable; default 8765)
Python 3 standard library only.
"""
import json
import os
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, HTTPServer

ELEMENT = re.compile(r'^\d+\. (\w+) "(.*)"(?: id=(\S+))? at \((\d+), (\d+)\)')


def parse_state(prompt):
    """The device state inside a user message: (activity, [(kind, label, id, x, y)])."""
    m = re.search(r"Current Activity: (\S+)", prompt)
    elements = [e.groups() for e in map(ELEMENT.match, prompt.splitlines()) if e]
    return (m.group(1) if m else None), [(k, l, i or l, int(x), int(y)) for k, l, i, x, y in elements]


def target_class(name):
    """The class whose screen shows the target: the class of a method or statement signature."""
    if name.startswith("<"):
        name = name[1:name.index(":")]
    return name.split("$")[0]


def words(text):
    """Lower-case words, camel case split: "DetailActivity" -> ["detail", "activity"]."""
    return [w.lower() for w in re.findall(r"[A-Z]?[a-z]+|[A-Z]+(?![a-z])|\d+", text)]


def score(label, target):
    """How many words of the target's simple name an element's text names (prefix match)."""
    names = [w for w in words(target.split(".")[-1]) if w not in ("activity", "fragment")]
    return sum(1 for t in names for w in words(label) if len(min(t, w, key=len)) >= 4
               and (t.startswith(w) or w.startswith(t)))


def decide(messages):
    system = next(m["content"] for m in messages if m["role"] == "system")
    feature_type = re.search(r"Feature Type: (.*)", system).group(1).strip()
    feature_name = re.search(r"Feature Name: (.*)", system).group(1).strip()
    target = target_class(feature_name)
    states = [parse_state(m["content"]) for m in messages if m["role"] == "user"]
    replies = [m["content"].strip().splitlines()[-1] for m in messages if m["role"] == "assistant"]
    activity, elements = states[-1]

    if activity == target:
        return ("Analysis: the current activity is %s, the target %s %s runs on this screen." %
                (activity, feature_type, feature_name), "COMPLETE")

    # Elements clicked before, by (activity, element id); the state before each reply says where.
    tried = set()
    for (act, elems), reply in zip(states, replies):
        m = re.match(r"CLICK (\d+) (\d+)", reply)
        if m:
            tried.update((act, e[2]) for e in elems if (e[3], e[4]) == (int(m.group(1)), int(m.group(2))))
    untried = [e for e in elements if (activity, e[2]) not in tried]
    left = {a for a, elems in states for e in elems if (a, e[2]) not in tried}
    pressed_back_in_vain = replies and replies[-1] == "PRESS back" and states[-2] == states[-1]

    if untried:
        best = max(untried, key=lambda e: score(e[1], target))
        return ("Analysis: on %s, %s \"%s\" has not been tried; its text names %d word(s) of %s." %
                (activity, best[0], best[1], score(best[1], target), target),
                "CLICK %d %d Tap %s" % (best[3], best[4], best[1]))
    if left - {activity} and not pressed_back_in_vain:
        return ("Analysis: everything on %s has been tried; untried elements remain on %s." %
                (activity, ", ".join(sorted(left - {activity}))), "PRESS back")
    seen = sorted({a for a, _ in states if a})
    return ("Analysis: nothing is left to try on %s, and no screen with untried elements is "
            "reachable (seen: %s)." % (activity, ", ".join(seen)),
            "IMPOSSIBLE No element on the screens seen (%s) leads to %s" % (", ".join(seen), target))


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            if not self.path.endswith("/chat/completions"):
                return self.send(404, {"error": {"message": "Unknown path " + self.path}})
            if not isinstance(body.get("model"), str) or not isinstance(body.get("messages"), list):
                return self.send(400, {"error": {"message": "model and messages are required"}})
            analysis, command = decide(body["messages"])
        except (ValueError, KeyError, AttributeError, StopIteration, IndexError) as e:
            return self.send(400, {"error": {"message": "Cannot read the request: %r" % e}})
        content = "%s\nReasoning: %s\nCommand:\n%s" % (
            analysis, "the step that moves the device toward the target.", command)
        self.send(200, {
            "id": "chatcmpl-stand-in-%d" % time.time_ns(), "object": "chat.completion",
            "created": int(time.time()), "model": body["model"],
            "choices": [{"index": 0, "message": {"role": "assistant", "content": content},
                         "finish_reason": "stop"}],
            "usage": {"prompt_tokens": 0, "completion_tokens": 0, "total_tokens": 0}})

    def send(self, status, payload):
        data = json.dumps(payload).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("PORT", "8765"))
    print("chat-completions stand-in on http://127.0.0.1:%d/v1/chat/completions" % port, flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
