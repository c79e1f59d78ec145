<?xml version="1.0" encoding="UTF-8"?>
<?name Laguppställning med medgivande?>
<?description Lagets spelare och ledare med underskrift för medgivande?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/lineup.xslt"/>
	<xsl:variable name="numbers" select="true()"/>
	<xsl:variable name="consent" select="true()"/>
</xsl:stylesheet>
