<?xml version="1.0" encoding="UTF-8"?>
<?name Specialkost?>
<?description Lagens beställda specialkost?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Specialkost</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$clubs/Teams/Team/SpecialFoods/SpecialFood"/>
			<xsl:with-param name="cols" select="'^Club/name ^Team/name name persons'"/>
			<xsl:with-param name="widths" select="'3 3 4 1'"/>
			<xsl:with-param name="heads">Klubb|Lag|Specialkost|Personer</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
