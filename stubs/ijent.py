#!/usr/bin/python3
# Stand-in for the IJent agent: binds the argv's address, writes its port to stdout as two big-endian bytes,
# echoes what each client sends, and exits when its stdin closes.
import socket, sys, threading

def echo(connection):
    while data := connection.recv(4096):
        connection.sendall(data)
    connection.close()

def serve(server):
    while True:
        threading.Thread(target=echo, args=(server.accept()[0],), daemon=True).start()

server = socket.create_server((sys.argv[-2], int(sys.argv[-1])))
sys.stdout.buffer.write(server.getsockname()[1].to_bytes(2, "big"))
sys.stdout.flush()
print("listening on port", server.getsockname()[1], file=sys.stderr, flush=True)
threading.Thread(target=serve, args=(server,), daemon=True).start()
sys.stdin.read()
