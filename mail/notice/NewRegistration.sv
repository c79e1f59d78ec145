Subject: <'count'> nya anmälningar till <'cup.name'>
#foreach($r in $registrations)$r.name: $r.teamCount lag ($r.categories)
#end
