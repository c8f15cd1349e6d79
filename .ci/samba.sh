#!/usr/bin/env bash
# Starts the Samba server that the SMB tests use, on 127.0.0.1:445 (jcifs 1.3.17 speaks SMB1):
# user smbtest with password smbpass, share "share" holding videos/clip.mp4, videos/notes.txt and
# the folder videos/sub. Run as root; a server started before by this script is replaced.
set -eu
dir=/tmp/weltarex-smb
if [ -f "$dir/smbd.pid" ]; then
    kill "$(cat "$dir/smbd.pid")" 2>/dev/null || true
    sleep 1
fi
rm -rf "$dir"
mkdir -p "$dir/private" "$dir/lock" "$dir/state" "$dir/cache" "$dir/share/videos/sub"
head -c 70000 /dev/urandom > "$dir/share/videos/clip.mp4"
echo notes > "$dir/share/videos/notes.txt"
id smbtest >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin smbtest
chmod -R a+rX "$dir/share"
cat > "$dir/smb.conf" <<CONF
[global]
    server role = standalone server
    server min protocol = NT1
    ntlm auth = yes
    interfaces = lo
    bind interfaces only = yes
    smb ports = 445
    disable netbios = yes
    map to guest = never
    passdb backend = tdbsam:$dir/private/passdb.tdb
    private dir = $dir/private
    lock directory = $dir/lock
    state directory = $dir/state
    cache directory = $dir/cache
    pid directory = $dir
    ncalrpc dir = $dir/ncalrpc
    log file = $dir/log.%m
    load printers = no
    printcap name = /dev/null
    disable spoolss = yes
[share]
    path = $dir/share
    read only = yes
    valid users = smbtest
CONF
printf 'smbpass\nsmbpass\n' | smbpasswd -c "$dir/smb.conf" -s -a smbtest >/dev/null
smbd -D -s "$dir/smb.conf"
for _ in $(seq 1 50); do
    if (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; then
        exit 0
    fi
    sleep 0.2
done
echo "smbd did not start" >&2
exit 1
