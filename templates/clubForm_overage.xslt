<?xml version="1.0" encoding="UTF-8"?>
<?name Överåriga spelare?>
<?description Spelare som söker eller har fått dispens?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform" xmlns:fo="http://www.w3.org/1999/XSL/Format">
	<xsl:import href="templates/lib/plain.xslt"/>
	<xsl:variable name="title">Överåriga spelare</xsl:variable>

	<xsl:template match="/Report" mode="body">
		<xsl:call-template name="table">
			<xsl:with-param name="rows" select="$clubs/Teams/Team/Players/Player[@overage = 'true']"/>
			<xsl:with-param name="cols" select="'^Club/name ^Team/name name birthDate overageStatus Overage/decision'"/>
			<xsl:with-param name="widths" select="'3 3 3 2 2 4'"/>
			<xsl:with-param name="heads">Klubb|Lag|Spelare|Född|Status|Beslut</xsl:with-param>
		</xsl:call-template>
	</xsl:template>
</xsl:stylesheet>
