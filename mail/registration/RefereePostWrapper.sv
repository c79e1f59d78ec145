Subject: Din domaranmälan till <'cup.name'>
Hej <'receiver.name'>,
tack för din anmälan som domare till <'cup.name'> <'edition.name'>.
Din anmälan: <'editUrl'>
Logga in med <'user.email'> och lösenordet <'password'>.
