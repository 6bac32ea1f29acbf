--vela16
Content-Type: text/plain
Content-Disposition: attachment; filename="note.txt"

order 16
--vela16
Content-Type: image/jpeg
Content-Disposition: attachment; filename="logo.jpg"

JPEG
--vela16--
