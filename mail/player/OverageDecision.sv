Subject: Beslut om överårig spelare <'player.name'> - <'cup.name'>
Hej <'receiver.name'>,
ansökan om överårig spelare för <'player.name'> är avgjord: <'player.overage.decision'>.
