-- Configuration of the real XMPP server (Debian's prosody) that the tests and the start command run
-- on 127.0.0.1: client port 5222 without TLS, PLAIN allowed, domain "localhost".
-- stubs/prosody/start.sh fills in the data folder and starts it.
data_path = os.getenv("PROSODY_DATA")
pidfile = os.getenv("PROSODY_DATA") .. "/prosody.pid"
run_as_root = true
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"
log = { info = os.getenv("PROSODY_DATA") .. "/prosody.log" }
modules_enabled = { "roster", "saslauth", "disco", "private", "vcard", "ping", "presence", "message", "iq" }
modules_disabled = { "tls", "s2s" }

VirtualHost "localhost"

Component "conference.localhost" "muc"
    modules_enabled = { "muc_unique" }

-- users create their own contact-store update nodes (0.12 lets only the service's admins create nodes)
Component "pubsub.localhost" "pubsub"
    admins = { "alice@localhost", "bob@localhost" }
