Du får det här mailet från <'cup.name'>. [[<'blacklistUrl'>::Avregistrera dig]] för att inte få fler mail från <'cup.name'>.
