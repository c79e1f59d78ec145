Subject: Bekräfta din e-postadress - <'cup.name'>
Hej <'receiver.name'>,
anmälan <'regname'> har nu den här e-postadressen i stället för <'oldEmail'>. Bekräfta den här: <'verifyUrl'>
