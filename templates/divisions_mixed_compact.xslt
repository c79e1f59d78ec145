<?xml version="1.0" encoding="UTF-8"?>
<?name Grupper, kompakt?>
<?description Alla grupper och slutspel efter varandra?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/divisions.xslt"/>
	<xsl:variable name="compact" select="true()"/>
</xsl:stylesheet>
