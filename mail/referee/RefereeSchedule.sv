Subject: Ditt domarschema - <'cup.name'>
Hej <'receiver.name'>,
du dömer <'matchCount'> matcher i <'cup.name'> <'edition.name'>: <'refereeScheduleURL'>
