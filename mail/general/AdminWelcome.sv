Subject: Välkommen som administratör för <'cup.name'>
Hej <'receiver.name'>,
du är nu administratör för <'cup.name'>. Logga in med <'user.email'> och lösenordet <'password'>.
