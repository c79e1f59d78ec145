<?xml version="1.0" encoding="UTF-8"?>
<?name Domarschema?>
<?description Alla domares matcher i en tabell?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Domarschema</xsl:variable>
	<xsl:variable name="landscape" select="true()"/>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="Referee/Matches/Match"/>
			<xsl:with-param name="chrono" select="true()"/>
			<xsl:with-param name="sort" select="'arena'"/>
			<xsl:with-param name="cols" select="'date time arena nr teams ../../name position'"/>
			<xsl:with-param name="widths" select="'2 1 2 1 6 3 2'"/>
			<xsl:with-param name="heads">Datum|Tid|Plan|Nr|Match|Domare|Position</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
