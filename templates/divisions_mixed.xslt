<?xml version="1.0" encoding="UTF-8"?>
<?name Grupper med tabeller och matcher?>
<?description Varje grupp och slutspel med lag, tabell och matcher?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/divisions.xslt"/>
</xsl:stylesheet>
