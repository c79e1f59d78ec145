Subject: <'cup.name'>
Din kod för <'subject'>: <'code'>
