"""Stand-in for the MCP Android device controller that AIService starts with
`uv --directory <dir> run main.py [--emulator]`.

Speaks newline-delimited JSON-RPC 2.0 over stdin/stdout (initialize, notifications/initialized,
tools/call of State-Tool, Click-Tool, Swipe-Tool, Type-Tool, Press-Tool) and acts on a small
screen model of its own instead of a device: the launcher, and the sample app com.example.sample
(stubs/sample-app): MainActivity's button "Details" opens DetailActivity, whose button "About"
opens AboutActivity; Back returns, Home shows the launcher, whose "Sample" icon resumes the app.
Python 3 standard library only.
"""
import json
import sys

APP = "com.example.sample"
LAUNCHER = "com.android.launcher3.Launcher"


def screen(activity):
    """The elements an activity shows: (kind, text, resource id, (left, top, right, bottom), where a
    click leads: an activity name or None). Each sample activity's content view is one widget."""
    if activity == LAUNCHER:
        return [("TextView", "Home", "", (0, 120, 1080, 260), None),
                ("AppIcon", "Sample", "", (420, 1560, 660, 1780), APP + ".MainActivity")]
    bar = ("TextView", "Sample", "android:id/title", (0, 63, 1080, 210), None)
    if activity == APP + ".MainActivity":
        return [bar, ("Button", "Details", "", (0, 210, 1080, 2337), APP + ".DetailActivity")]
    if activity == APP + ".DetailActivity":
        return [bar, ("Button", "About", "", (0, 210, 1080, 2337), APP + ".AboutActivity")]
    if activity == APP + ".AboutActivity":
        return [bar, ("TextView", "Sample app", "", (0, 210, 1080, 2337), None)]
    return []


class Device:
    def __init__(self):
        self.stack = []           # the app's activities, top last; empty when it is not running
        self.home = True          # the launcher is in front

    def top(self):
        return LAUNCHER if self.home or not self.stack else self.stack[-1]

    def state(self):
        elements = screen(self.top())
        lines = ["Device: stand-in screen model, 1080x2400",
                 "Current Activity: " + self.top(), "", "Interactive Elements:"]
        lines += ['%d. %s "%s"%s at (%d, %d)' % (n + 1, kind, text, " id=" + rid if rid else "",
                                                 (l + r) // 2, (t + b) // 2)
                  for n, (kind, text, rid, (l, t, r, b), _) in enumerate(e for e in elements if e[4])]
        lines += ["", "Informative Elements:"]
        lines += ['- %s "%s"' % (kind, text) for kind, text, _, _, leads in elements if not leads]
        return "\n".join(lines)

    def click(self, x, y):
        for kind, text, rid, (l, t, r, b), leads in screen(self.top()):
            if leads and l <= x <= r and t <= y <= b:
                # The app icon resumes the app where it was left, or starts it.
                if not self.home or not self.stack:
                    self.stack.append(leads)
                self.home = False
                return 'Clicked %s "%s" at (%d, %d)' % (kind, text, x, y)
        return "Clicked (%d, %d): no clickable element there" % (x, y)

    def swipe(self, x1, y1, x2, y2):
        return "Swiped from (%d, %d) to (%d, %d): nothing to scroll" % (x1, y1, x2, y2)

    def type(self, text):
        return "Typed nothing: no text field on %s" % self.top()

    def press(self, button):
        if button not in ("back", "home", "menu", "recent"):
            raise ValueError("unknown button: " + button)
        if button == "back" and not self.home:
            self.stack.pop()
            self.home = not self.stack
        elif button == "home":
            self.home = True
        return "Pressed " + button


def call_tool(device, name, args):
    if name == "State-Tool":
        return device.state()
    if name == "Click-Tool":
        return device.click(int(args["x"]), int(args["y"]))
    if name == "Swipe-Tool":
        return device.swipe(int(args["x1"]), int(args["y1"]), int(args["x2"]), int(args["y2"]))
    if name == "Type-Tool":
        return device.type(str(args["text"]))
    if name == "Press-Tool":
        return device.press(str(args["button"]).lower())
    raise ValueError("unknown tool: " + name)


def main():
    device = Device()
    for line in sys.stdin:
        if not line.strip():
            continue
        request = json.loads(line)
        if "id" not in request:
            continue  # a notification, such as notifications/initialized, gets no reply
        method = request.get("method")
        reply = {"jsonrpc": "2.0", "id": request["id"]}
        if method == "initialize":
            version = request.get("params", {}).get("protocolVersion", "2024-11-05")
            reply["result"] = {"protocolVersion": version, "capabilities": {"tools": {}},
                               "serverInfo": {"name": "android-mcp-stand-in", "version": "1.0.0"}}
        elif method == "tools/call":
            params = request.get("params", {})
            try:
                text, error = call_tool(device, params.get("name"), params.get("arguments", {})), False
            except (KeyError, ValueError) as e:
                text, error = "Error: %s" % e, True
            reply["result"] = {"content": [{"type": "text", "text": text}], "isError": error}
        else:
            reply["error"] = {"code": -32601, "message": "Method not found: %s" % method}
        sys.stdout.write(json.dumps(reply) + "\n")
        sys.stdout.flush()


if __name__ == "__main__":
    main()
