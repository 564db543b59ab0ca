# Stand-in for the shared-map server: answers from data.json in the data dir and serves that dir's files.
import json, os, sys
from functools import partial
from http.server import HTTPServer, SimpleHTTPRequestHandler

port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
root = sys.argv[2] if len(sys.argv) > 2 else os.path.dirname(__file__) + '/data'
data = json.load(open(root + '/data.json'))
items = [dict(zip(('id', 'layer', 'latitude_e6', 'longitude_e6', 'icon_url', 'info'), row)) for row in data['items']]

class Handler(SimpleHTTPRequestHandler):
    def do_POST(self):
        req = json.loads(self.rfile.read(int(self.headers['Content-Length'])))
        url = lambda name: 'http://%s/%s' % (self.headers['Host'], name)
        if req['action'] == 'get_shared_map_layers':
            ret = {'layers': data['layers']}
        elif req['action'] == 'get_shared_map_info':
            info = data['info'][req['id']]
            ret = {'info': info | {'images': list(map(url, info['images']))}}
        else:
            inside = lambda i: all(abs(i[k] - req[k]) <= req[k[:-3] + '_span_e6'] / 2 for k in ('latitude_e6', 'longitude_e6'))
            ret = {'items': [i | {'icon_url': url(i['icon_url'])} for i in items if i['layer'] in req['layers'] and inside(i)]}
        self.send_response(200)
        self.end_headers()
        self.wfile.write(json.dumps(ret).encode())

server = HTTPServer(('127.0.0.1', port), partial(Handler, directory=root))
print('serving on', port, flush=True)
server.serve_forever()
