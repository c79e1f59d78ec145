Subject: Du är godkänd som domare i <'cup.name'>
Hej <'receiver.name'>,
du är godkänd som domare i <'cup.name'> <'edition.name'>. <'extraInfo'>
