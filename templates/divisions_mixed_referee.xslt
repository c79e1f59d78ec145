<?xml version="1.0" encoding="UTF-8"?>
<?name Grupper med domare?>
<?description Varje grupp och slutspel med matchernas domare?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/divisions.xslt"/>
	<xsl:variable name="show-referees" select="true()"/>
</xsl:stylesheet>
