#!/bin/bash
# The servers of a deployment that the programs reach, on this machine, from Debian's packages
# (postfix, vsftpd, nginx, libnginx-mod-http-js; .ci/run installs them). As root, from the repo
# root, `scripts/servers.sh` sets them up as passwords.default.xml names them and (re)starts them:
#   mail   postfix on 127.0.0.1:25 (<mail>), local only: every mail, whoever it is addressed to, is
#          delivered to the mailbox /var/mail/cupman (mbox: `cat /var/mail/cupman`).
#   files  vsftpd on 127.0.0.1:21 (<ftp>): user cupman, password cupman, root folder
#          /srv/cupman/files (<path> files). nginx serves that folder as http://upload.base-se.example/
#          (FileManager.BASE_URL, on 127.0.0.2:80, which this script points the host at): a file as
#          it is, a folder as the paths of the files under it, one a line.
#   sites  nginx on 127.0.0.1:443 for the site hosts (*.base-se.example, *.sites-se.example) in
#          front of the web server on 127.0.0.1:80 (<webserver>), with a certificate made here on the
#          first run and trusted by this machine (its CA store and Java's).
set -euo pipefail

# The user whose mailbox gets the mails and who logs in to the FTP server.
id cupman >/dev/null 2>&1 || useradd -d /srv/cupman -m -s /bin/sh cupman
echo cupman:cupman | chpasswd
chmod 755 /srv/cupman
install -d -o cupman -g cupman /srv/cupman/files

# Mail.
echo '/.*/ cupman@localhost' >/etc/postfix/cupman-all
postconf -e inet_interfaces=127.0.0.1 inet_protocols=ipv4 myhostname=localhost mydestination=localhost \
	virtual_alias_maps=regexp:/etc/postfix/cupman-all
postfix status >/dev/null 2>&1 && postfix reload || postfix start

# Files.
sed -i -E '/^#?(listen|listen_ipv6|listen_address|write_enable|local_umask)=/d' /etc/vsftpd.conf
printf 'listen=YES\nlisten_ipv6=NO\nlisten_address=127.0.0.1\nwrite_enable=YES\nlocal_umask=022\n' >>/etc/vsftpd.conf
service vsftpd restart >/dev/null
grep -q '^127\.0\.0\.2[[:space:]]upload\.base-se\.example' /etc/hosts || echo '127.0.0.2 upload.base-se.example' >>/etc/hosts

# Sites: the certificate and its trust.
if [ ! -f /etc/ssl/private/cupman-sites.key ]; then
	openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj '/CN=cupman sites' \
		-addext 'subjectAltName=DNS:*.base-se.example,DNS:*.sites-se.example' \
		-keyout /etc/ssl/private/cupman-sites.key -out /usr/local/share/ca-certificates/cupman-sites.crt 2>/dev/null
fi
update-ca-certificates >/dev/null

cat >/etc/nginx/cupman-upload.js <<'EOF'
// A folder of the upload host: the paths of the files under it, one a line.
import fs from 'fs';
function list(r) {
	var dir = r.variables.request_filename, out = [];
	function walk(d, prefix) {
		fs.readdirSync(d, {withFileTypes: true}).forEach(function (e) {
			if (e.isDirectory()) walk(d + '/' + e.name, prefix + e.name + '/');
			else out.push(prefix + e.name + '\n');
		});
	}
	try { walk(dir, ''); } catch (e) { r.return(404); return; }
	r.headersOut['Content-Type'] = 'text/plain';
	r.return(200, out.join(''));
}
export default {list};
EOF
rm -f /etc/nginx/sites-enabled/default
cat >/etc/nginx/sites-enabled/cupman <<'EOF'
js_import upload from /etc/nginx/cupman-upload.js;
server {
	listen 127.0.0.2:80;
	server_name upload.base-se.example;
	root /srv/cupman/files;
	location ~ /$ { js_content upload.list; }
}
# Other host names pointed at this machine (outside services) get no certificate.
server {
	listen 127.0.0.1:443 ssl default_server;
	ssl_reject_handshake on;
}
server {
	listen 127.0.0.1:443 ssl;
	server_name .base-se.example .sites-se.example;
	ssl_certificate /usr/local/share/ca-certificates/cupman-sites.crt;
	ssl_certificate_key /etc/ssl/private/cupman-sites.key;
	client_max_body_size 100m;
	location / {
		proxy_pass http://127.0.0.1:80;
		proxy_set_header Host $host;
		proxy_set_header X-Forwarded-Proto https;
		proxy_set_header X-Forwarded-For $remote_addr;
	}
}
EOF
nginx -t -q
service nginx restart >/dev/null
