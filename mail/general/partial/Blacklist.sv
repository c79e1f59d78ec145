Du får det här mailet från <'cup'>. [[<'blacklistUrl'>::Avregistrera dig]] för att inte få fler mail från <'cup'>.
