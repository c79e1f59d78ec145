<?xml version="1.0" encoding="UTF-8"?>
<?name Grupper utan matcher?>
<?description Alla grupper med lag och tabell, utan matcher?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/divisions.xslt"/>
	<xsl:variable name="compact" select="true()"/>
	<xsl:variable name="show-matches" select="false()"/>
</xsl:stylesheet>
